package com.zalrolin.extensions.asvs.model;

/**
 * The fourteen ASVS 4 chapters.
 */
public enum ChapterShortCode {
  V1, V2, V3, V4, V5, V6, V7, V8, V9, V10, V11, V12, V13, V14
}
