package app.network;

/**
 * Two ids in fixed order; every reader shares one array instance.
 */
public final class ResourceIds {
   // Resource ids used together as one array
   public static final int[] ids = new int[]{2130903867, 2130903868};
}
