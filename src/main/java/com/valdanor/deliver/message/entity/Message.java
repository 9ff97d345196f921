package com.valdanor.deliver.message.entity;

/**
 * A push banner: title, content, the link a tap opens and how long it stays (ms, null = keep the
 * last one).
 */
public class Message {
    public String title;
    public String content;
    public Long duration;
    public String jumpUrl;
}
