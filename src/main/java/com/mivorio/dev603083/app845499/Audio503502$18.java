package com.mivorio.dev603083.app845499;

final class Audio503502$18
	implements Runnable
{

	final Audio503502 outer;
	final AudioItem audioItem;

	Audio503502$18(Audio503502 audio503502, AudioItem audioitem)
	{
		outer = audio503502;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio503502.access$4500(outer);
		Audio503502.access$4700(outer);
		// Fills the same fields as the null-trackinfo case, then shows dialog 2.
		outer.trackTitle = audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = audioItem.description;
		Audio503502.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
