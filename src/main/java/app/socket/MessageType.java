/*
 * Five socket message kinds, with a private list of the entries built once.
 */
package app.socket;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum MessageType {
    CONNECT,
    SEND,
    DISCONNECT,
    TEST,
    UNKNOWN;


    /**
     * Built from values() once, when the class is initialized.
     */
    private static final EnumEntries<MessageType> ENTRIES = EnumEntriesKt.enumEntries(values());
}
