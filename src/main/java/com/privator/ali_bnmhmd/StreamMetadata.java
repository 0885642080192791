package com.privator.ali_bnmhmd;

/**
 * The status of a live stream as its server's status page gives it.
 */
public class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** Non-zero when the stream is up. */
	public int online;
	public int currentListeners;
	/** Unique listeners. */
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;

	String streamName = "";

	/**
	 * The instance that stands for no metadata; callers compare it by reference.
	 */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * The title the stream is playing now, never null.
	 */
	public String getStreamName() {
		return streamName;
	}
}
