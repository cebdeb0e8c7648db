// Stand-in for com.github.arturogutierrez.Badges (Badges library): sets or clears the count on the
// launcher icon. This host has no launcher that shows icon badges, so both calls throw
// BadgesNotSupportedException, as the library does on such a launcher.
package com.github.arturogutierrez;

import android.content.Context;

public class Badges {

    public static void setBadge(Context context, int count) throws BadgesNotSupportedException {
        throw new BadgesNotSupportedException("No launcher here shows icon badges");
    }

    public static void removeBadge(Context context) throws BadgesNotSupportedException {
        throw new BadgesNotSupportedException("No launcher here shows icon badges");
    }
}
