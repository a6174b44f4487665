/*
 * Handles track info arriving for one item: it closes dialog 3, fills the outer player's info
 * fields, sets infoDialogRequested and shows dialog 2. Title and description always come from the
 * item, not from trackInfo, and notes are always blanked.
 */
package com.jaltevik.freecopyright.music;

final class Audioplayer_1583982051_2ad224a397$17 implements InfoListener {

    Audioplayer_1583982051_2ad224a397$17(Audioplayer_1583982051_2ad224a397 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1583982051_2ad224a397.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackInfo blanks author, license and source URL so they cannot carry over from a
        // previous track.
        if (trackInfo != null) {
            outer.infoAuthor = trackInfo.author;
            outer.infoLicense = trackInfo.license;
            outer.infoSourceUrl = trackInfo.sourceUrl;
        }
        else {
            outer.infoAuthor = "";
            outer.infoLicense = "";
            outer.infoSourceUrl = "";
        }
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audioplayer_1583982051_2ad224a397.access$5100(outer);
        outer.infoDialogRequested = true;
        // Runs after infoDialogRequested is raised, which is the reverse of the order in $18.
        Audioplayer_1583982051_2ad224a397.access$5500(outer);
        outer.showDialog(2);    
    }
    
    private final AudioItem item;
    final Audioplayer_1583982051_2ad224a397 outer;
}
