package app.network;

import ru.solnorix.myvizit.R;

/**
 * Two ids in fixed order; every reader shares one array instance.
 */
public final class ResourceIds {
   // Resource ids used together as one array
   public static final int[] ids = new int[]{R.attr.settingTitle, R.attr.settingContent};
}
