/*
 * Holds a chat contact whose identity is its username alone. equals and hashCode compare only that
 * field, so nick and avatar can change without changing equality or the hash.
 */
package com.easemob.chatuidemo.domain;

/**
 * A chat contact: the chat user name (employee id) with its nickname and avatar URL.
 */
public class User {
    private String username;
    private String nick;
    private String avatar;

    public User() {
    }

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) {
            return false;
        }
        String other = ((User) o).getUsername();
        // Two null usernames count as equal, and a null username equals no non-null one.
        return username == null ? other == null : username.equals(other);
    }

    @Override
    public int hashCode() {
        return username == null ? 0 : username.hashCode();
    }

    @Override
    public String toString() {
        // Shows the nickname when set, otherwise the username, and null if both are null.
        return nick == null ? username : nick;
    }
}
