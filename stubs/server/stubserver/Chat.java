// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// The chat bot "小C": questions are kept with their answered/unanswered state; answers are made from
// the question by the small answerer below (a stand-in for the product's answering service).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.Question;

import static stubserver.Api.obj;

class Chat {

    static void register(StubServer s) {
        s.route("chat/ask", Chat::ask);
        s.route("chat/cards", Chat::cards);
        s.route("chat/answer", r -> answerAgain(r, false));
        s.route("chat/retry", r -> answerAgain(r, true));
    }

    private static Reply answered(Question q) {
        Reply rep = Reply.ok(obj("id", q.id, "answer", q.a));
        rep.extra.put("id", q.id);
        rep.extra.put("answer", q.a);
        return rep;
    }

    /** A new question; one the answerer cannot read as a question stays unanswered (status 0) for a retry. */
    private static Reply ask(Req r) {
        String text = r.s("question").trim();
        if (text.isEmpty()) return Reply.fail(302, "问题不能为空");
        if (text.length() > 200) return Reply.fail(302, "问题不能超过200字");
        Question q = new Question();
        q.id = r.st.next("question");
        q.uid = r.me.uid;
        q.q = text;
        q.time = System.currentTimeMillis();
        r.st.questions.put(q.id, q);
        String a = answer(text, 0, true);
        if (a == null) return Reply.fail(302, "小C还没想好怎么回答，稍后点重试看看吧");
        q.a = a;
        q.status = 1;
        return answered(q);
    }

    private static Reply cards(Req r) {
        List<Question> qs = new ArrayList<>();
        for (Question q : r.st.questions.values()) if (q.uid.equals(r.me.uid)) qs.add(0, q);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Question q : Api.page(qs, q -> q.id, r.s("lastId"), r.size(10)))
            rows.add(obj("id", q.id, "q", q.q, "a", q.a, "status", q.status, "time", Api.time(q.time)));
        return Reply.ok(obj("length", rows.size(), "array", rows));
    }

    /** getAnswer gives the answer (answering a waiting question now); retry asks the answerer for another one. */
    private static Reply answerAgain(Req r, boolean retry) {
        Question q = r.st.questions.get(r.l("id"));
        if (q == null || !q.uid.equals(r.me.uid)) return Reply.fail(302, "问题不存在");
        if (q.status == 1 && !retry) return answered(q);
        if (retry) q.tries++;
        q.a = answer(q.q, q.tries, false);
        q.status = 1;
        return answered(q);
    }

    // ---- the answerer ----

    /** Reads the kind of question and its subject and answers about that subject; null when strict and no question is seen. */
    static String answer(String question, int variant, boolean strict) {
        String q = question.trim().replaceAll("[?？!！。.~～\\s]+$", "");
        String[] t;
        String x;
        if ((x = after(q, "为什么")) != null) {
            t = new String[]{"「%s」，原因往往不止一个：先想想它背后真正的需要，再看看环境和习惯，答案多半就在其中。",
                    "关于「%s」：很多时候不是一个原因，而是几件小事叠在一起。把它们一件件写下来，会清楚很多。"};
        } else if ((x = after(q, "怎么办")) != null || (x = after(q, "怎么")) != null || (x = after(q, "如何")) != null
                || (x = after(q, "怎样")) != null) {
            t = new String[]{"关于「%s」，可以先把它拆成几个小步骤，今天就完成最容易的那一步，再一点点往前走。",
                    "「%s」没有唯一的方法：先找一个做到过的人问问经验，再按自己的节奏试一试，不行就换个办法。"};
        } else if ((x = after(q, "什么是")) != null || (x = before(q, "是什么")) != null) {
            t = new String[]{"说到「%s」，它的意思要放在具体的场景里看：你是在哪里遇到它的？从那里理解最准确。",
                    "「%s」可以从三个方面看：它是什么、为什么重要、和你有什么关系。先弄清第一点，后面就容易了。"};
        } else if ((x = before(q, "吗")) != null || (x = before(q, "么")) != null) {
            t = new String[]{"「%s」？小C觉得要看情况：如果它让你更开心、更接近想要的生活，那答案多半是肯定的。",
                    "关于「%s」，没有标准答案。列出支持和反对的理由各三条，比一比，你心里就有答案了。"};
        } else if (question.trim().matches(".*[?？]$") || q.matches(".*(谁|哪里|几|多少|什么|呢)$")) {
            x = q;
            t = new String[]{"「%s」这个问题很好。小C的看法是：先弄清你最在意的是什么，答案会跟着清楚起来。",
                    "对于「%s」，换个角度想想：如果是你的好朋友来问你，你会怎么回答他？"};
        } else {
            if (strict) return null;
            x = q;
            t = new String[]{"你说「%s」，小C听到了。能再多说一点吗？比如它是什么时候开始的、让你有什么感受。",
                    "「%s」——小C记下了。把它说成一个问题试试，小C会回答得更好。"};
        }
        if (x.isEmpty()) x = q;
        return String.format(t[Math.floorMod(variant, t.length)], x);
    }

    private static String after(String q, String word) {
        int i = q.indexOf(word);
        if (i < 0) return null;
        String rest = q.substring(i + word.length()).replaceAll("^[，,：:\\s]+", "");
        return rest.isEmpty() ? q.substring(0, i).replaceAll("[，,：:\\s]+$", "") : rest;
    }

    private static String before(String q, String word) {
        return q.endsWith(word) ? q.substring(0, q.length() - word.length()).trim() : null;
    }
}
