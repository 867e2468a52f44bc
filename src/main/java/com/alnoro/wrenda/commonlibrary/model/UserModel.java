package com.alnoro.wrenda.commonlibrary.model;

/**
 * What the trackers are told about the user.
 */
public class UserModel {

    /** How an account was created. */
    public enum RegistrationInfo {
        Manual,
        Facebook,
        Google
    }
}
