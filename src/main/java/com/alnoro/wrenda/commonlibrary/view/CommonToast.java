package com.alnoro.wrenda.commonlibrary.view;

/**
 * ToastMessage under the name some screens use.
 */
public class CommonToast extends ToastMessage {
}
