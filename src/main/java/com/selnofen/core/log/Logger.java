package com.selnofen.core.log;

/**
 * The SDK's log. Its classes create one; nothing is written to it yet.
 */
public class Logger {
}
