/*
 * Passes stream download callbacks for one AudioItem to its Audio528518 owner: metadata goes to
 * access$2900 together with the item, and status text is stored in lastBadHtml for the two listed
 * codes.
 */
package com.privator.ali_bnmhmd;

	final class Audio528518$16 implements StreamInfoTask.DownloadListener
	{
		Audio528518$16(final Audio528518 audio, final AudioItem audioItem)
		{
			super();
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onMetadata(StreamMetadata metadata)
		{
			Audio528518.access$2900(owner, item, metadata);
		}

		@Override
		public final void onStatus(String str, int i)
		{
			// Keep the text only for status codes -3 and -1
			if (i == -3 || i == -1)
				owner.lastBadHtml = str;
		}

		final Audio528518	owner;
		final AudioItem		item;
	}
