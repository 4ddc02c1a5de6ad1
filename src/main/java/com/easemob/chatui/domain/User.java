package com.easemob.chatui.domain;

/**
 * A chat contact: the chat user name with its nick and avatar URL.
 */
public class User {
    private final String username;
    private String nick;
    private String avatar;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }
}
