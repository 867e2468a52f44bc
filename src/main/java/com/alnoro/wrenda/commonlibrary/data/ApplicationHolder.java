package com.alnoro.wrenda.commonlibrary.data;

/**
 * AppContext under the name the address module uses.
 */
public class ApplicationHolder extends AppContext {
}
