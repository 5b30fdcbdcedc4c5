package com.mivorio.dev603083.app845499;

final class Audio503502$16
	implements Downloader.DownloadListener
{

	final Audio503502 outer;
	final AudioItem audioItem;

	Audio503502$16(Audio503502 audio503502, AudioItem audioitem)
	{
		outer = audio503502;
		audioItem = audioitem;
	}

	@Override
	public final void onDownloadResult(DownloadResult result)
	{
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}
}
