package com.alnoro.wrenda.commonlibrary.model;

/**
 * The product lines whose sign-in the developer menu can end.
 */
public enum ProductType {
    TILES, PRINTS, BOOKS, CARDS, GIFTS
}
