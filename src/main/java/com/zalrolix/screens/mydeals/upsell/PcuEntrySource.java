package com.zalrolix.screens.mydeals.upsell;

public enum PcuEntrySource {
}
