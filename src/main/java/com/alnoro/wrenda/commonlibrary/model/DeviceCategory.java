package com.alnoro.wrenda.commonlibrary.model;

/**
 * Screen shape of the device: a 3:4 tablet, a 1:2 (tall) phone, a 3:5 phone or an ordinary one.
 */
public enum DeviceCategory {
    PAD_3x4, PHONE_1x2, PHONE_3_5, DEFAULT
}
