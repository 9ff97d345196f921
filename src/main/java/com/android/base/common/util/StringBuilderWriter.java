package com.android.base.common.util;

import java.io.Serializable;
import java.io.Writer;

/**
 * {@link Writer} implementation that outputs to a {@link StringBuilder}.
 * <p>
 * <strong>NOTE:</strong> This implementation is <b>un-synchronized</b>
 * (i.e. for use in a single thread). For safe usage with multiple {@link Thread}s
 * <code>java.io.StringWriter</code> should be used.
 */
public class StringBuilderWriter extends Writer implements Serializable {

	private static final long serialVersionUID = -146927496096066153L;

	/**
	 * Builder to hold the string.
	 */
	private final StringBuilder m_builder;


	/**
	 * Construct a new {@link StringBuilder} instance with default capacity.
	 */
	public StringBuilderWriter() {
		super();
		// Every write and append goes to this builder, and toString returns its contents. Close
		// and flush leave it untouched, so it keeps growing.
		m_builder = new StringBuilder();
	}

	@Override
	public Writer append(char value) {
		m_builder.append(value);
		return this;
	}

	@Override
	public Writer append(CharSequence value) {
		m_builder.append(value);
		return this;
	}

	@Override
	public Writer append(CharSequence value, int start, int end) {
		m_builder.append(value, start, end);
		return this;
	}

	/**
	 * Closing leaves the builder usable, so writes after close still succeed.
	 */
	@Override
	public void close() {
		// no need to close the StringBuilder
	}

	@Override
	public void flush() {
		// no need to flush the StringBuilder
	}

	@Override
	public void write(String value) {
		// A null string writes nothing here. A null passed to append(CharSequence) goes to the
		// builder, which appends "null".
		if (value != null) {
			m_builder.append(value);
		}
	}

	@Override
	public void write(char[] value, int offset, int length) {
		if (value != null) {
			m_builder.append(value, offset, length);
		}
	}

	/**
	 * Returns {@link StringBuilder#toString()}.
	 * 
	 * @return The contents of the string builder.
	 */
	@Override
	public String toString() {
		return m_builder.toString();
	}

}
