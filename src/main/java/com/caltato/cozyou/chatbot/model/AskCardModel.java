/*
 * Data holder for one question-and-answer card. The answer and status can be set, so callers can
 * fill in an answer later; Time wraps the date text.
 */
package com.caltato.cozyou.chatbot.model;

/**
 * 一条问答：q 问题，a 回答，status 1 = 已回答
 */
public class AskCardModel {
    private int id;
    private String q;
    private String a;
    /**
     * Per the class comment, 1 means answered; no other values are defined here.
     */
    private int status;
    private Time time;

    public int getId() {
        return id;
    }

    public String getQ() {
        return q;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Time getTime() {
        return time;
    }

    public static class Time {
        private String date;

        public String getDate() {
            return date;
        }
    }
}
