package com.my.target;

/**
 * Base type of the ads an in-stream schedule holds.
 */
public interface Ad2 {
}
