/*
 * Runnable that closes dialog 3 and shows dialog 2 using only the item's title and description,
 * blanking author, license, source URL and notes.
 */
package com.jaltevik.freecopyright.music;

final class Audioplayer_1583982051_2ad224a397$18 implements Runnable {

    Audioplayer_1583982051_2ad224a397$18(Audioplayer_1583982051_2ad224a397 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1583982051_2ad224a397.access$5300(outer);
        // Here access$5500 runs before the info fields are set and before infoDialogRequested is
        // raised, the reverse of the order in $17.
        Audioplayer_1583982051_2ad224a397.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoAuthor =  "";
        outer.infoLicense =  "";
        outer.infoSourceUrl =  "";
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audioplayer_1583982051_2ad224a397.access$5100(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }
    
    private final AudioItem item;
    final Audioplayer_1583982051_2ad224a397 outer;
}
