/*
 * Enumerates message kinds, each paired with a fixed 16-bit code held as a Java short. Many
 * constants come as REQUEST/RESPONSE or similar pairs and share name prefixes such as VEM_,
 * ABONENT_ and ADMIN_. The enum stores only the code and adds no behaviour.
 */
package app.protocol;

public enum MessageType {
    /**
     * A code written as a negative is a value above 32767 seen as signed. For example, -820 has
     * the same 16 bits as unsigned 64716.
     */
    VEM_INIT((short) 4660),
    VEM_RND((short) 17185),
    VEM_HASH((short) 5170),
    VEM_RESULT((short) 8500),
    VEM_KEEP_ALIVE((short) 4369),
    VEM_ADMIN_RND_REQUEST((short) -820),
    VEM_ADMIN_RESULT((short) -1044),
    VEM_ADMIN_RND_RESULT((short) -13105),
    ABONENT_ADMIN_RND_REQUEST((short) -548),
    ABONENT_ADMIN_RESULT((short) -52),
    ABONENT_ADMIN_RND_RESULT((short) -14385),
    ABONENT_VEM_INIT((short) 8481),
    ABONENT_VEM_RND((short) 4626),
    ABONENT_VEM_HASH((short) 16948),
    ABONENT_RESULT((short) 12852),
    ABONENT_KEEP_ALIVE((short) 8738),
    ABONENT_TOKEN_RESEND((short) -17869),
    TOKEN_RESEND_RESPONSE((short) -17596),
    ADMIN_INIT((short) -28108),
    ADMIN_RND((short) -27871),
    ADMIN_HASH((short) -28103),
    ADMIN_RESULT((short) -28360),
    ADMIN_KEEP_ALIVE((short) -30584),
    GOOGLE_ABONENT_CALL((short) -8892),
    GOOGLE_ABONENT_RESPONSE((short) -13244),
    ABONENT_RECONNECT_REQUEST((short) -8379),
    ABONENT_CALL((short) 17476),
    SNAPSHOT_REQUEST((short) 24378),
    SNAPSHOT_RESPONSE((short) -23564),
    SOUND((short) 21845),
    ABONENT_MESSAGE_REQUEST((short) 30583),
    ABONENT_MESSAGE_RESPONSE((short) 30600),
    ADMIN_VEM_PASSWORDS_REQUEST((short) 29779),
    ADMIN_VEM_PASSWORDS_RESPONSE((short) 30004),
    VEM_ADMIN_PASSWORDS_REQUEST((short) 28947),
    VEM_ADMIN_PASSWORDS_RESPONSE((short) 32308),
    VEM_ACCOUNT_UPDATE_REQUEST((short) -24285),
    VEM_ACCOUNT_UPDATE_RESPONSE((short) -23775),
    GROUP_ACCOUNT_UPDATE_REQUEST((short) -20189),
    GROUP_ACCOUNT_UPDATE_RESPONSE((short) -19679),
    BUD_BVD_CONTROL_REQUEST((short) -21555),
    BUD_BVD_CONTROL_RESPONSE((short) -9030),
    ADMIN_VEM_SETTINGS_REQUEST((short) -5549),
    ADMIN_VEM_SETTINGS_RESPONSE((short) -5580),
    ADMIN_VEM_RESET_REQUEST((short) 32227),
    ADMIN_VEM_RESET_RESPONSE((short) 19879),
    ADMIN_VEM_BOOTLOADER_REQUEST((short) 23267),
    ADMIN_VEM_BOOTLOADER_RESPONSE((short) -25884),
    READ_DB_REQUEST((short) 7667),
    READ_DB_RESPONSE((short) 27185),
    LICENSE_CHECK_REQUEST((short) -26718),
    LICENSE_CHECK_RESPONSE((short) -24796),
    LOAD_REQUEST((short) 8027),
    LOAD_RESPONSE((short) -18959);
    
    /**
     * Only the code is stored. Mapping a code back to its constant needs a search over values().
     */
    public final short code;

    private MessageType(short code) {
        this.code = code;
    }
}
