package com.zalrolix;

/**
 * The signed-in customer as the deals library knows it.
 */
public class UserInfo {
    public String userId;
    public String facebookId;
    public String email;
    public String userEmail;
    public String loginName;
    public String firstName;
    public String lastName;
}
