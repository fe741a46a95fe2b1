/*
 * Filled by InIt.httpUrl through opt getters, so missing keys leave 0 or empty strings.
 */
package com.plugin.cloudapp;

/**
 * The cloud config: {"show_splash": 2, "splash_h": url, "splash_v": url, "title": …, "content": …}.
 */
public class BmCloudBean {
    public long show_splash;
    public String splash_h;
    public String splash_v;
    public String title;
    public String content;
}
