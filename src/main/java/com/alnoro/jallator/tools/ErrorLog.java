package com.alnoro.jallator.tools;

/**
 * AppLogger under the name most callers use.
 */
public class ErrorLog extends AppLogger {
}
