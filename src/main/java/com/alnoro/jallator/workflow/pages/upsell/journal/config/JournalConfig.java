package com.alnoro.jallator.workflow.pages.upsell.journal.config;

import com.alnoro.jallator.workflow.pages.upsell.UpsellTemplate;

/**
 * The journal page: the page size the journal welcome preview fits the photo into, the journal frame as
 * UpsellTemplate draws it.
 */
public class JournalConfig {
    public static final float pageWidth = UpsellTemplate.journalWidths[0];
    public static final float pageHeight = UpsellTemplate.journalHeights[0];
}
