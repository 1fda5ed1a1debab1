// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// The three web pages the app shows in WebViews (About, user agreement, privacy policy).
package stubserver;

import java.util.Map;

class Pages {

    static final Map<String, String> PAGES = Map.of(
            "/aboutus.html", page("关于 Cozyou",
                    "<p>Cozyou 是一个以兴趣和文字相遇的小社区：发布瞬间、参与话题、加入小组、听音乐、看视频，"
                            + "在互相喜欢的内容里遇见合拍的人。</p><p>版本 1.2.5</p>"),
            "/agreements.html", page("用户协议",
                    "<p>欢迎使用 Cozyou。注册或使用本应用即表示你同意本协议。</p>"
                            + "<ol><li>请使用真实有效的手机号注册，并妥善保管账号和密码。</li>"
                            + "<li>发布的内容须遵守法律法规，不得含有违法、侵权、骚扰或广告信息；违规内容可被举报、屏蔽或删除。</li>"
                            + "<li>C币和会员权益仅限本账号在应用内使用，不可转让或兑换现金。</li>"
                            + "<li>你可以随时在设置中注销账号，注销后账号数据不再可用。</li></ol>"),
            "/privacy.html", page("隐私政策",
                    "<p>我们只收集提供服务所需的信息：手机号（注册与找回密码）、你填写的昵称、性别、出生年份和星座、"
                            + "你发布的内容与图片，以及设备型号和系统版本（游客登录）。</p>"
                            + "<p>这些信息只用于账号、内容展示、匹配推荐和安全防护，不会出售给第三方。"
                            + "你可以在应用内修改资料，或注销账号以删除它们。</p>"));

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }
}
