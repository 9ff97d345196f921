package com.valdanor.basiccomponent.iris.env;

/**
 * A downloader the host app may hand to iris through IrisHost.getDownloader.
 */
public interface IrisDownloader {
}
