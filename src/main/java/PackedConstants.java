// Each value packs two 32-bit ints: the high half and the low half.
public final class PackedConstants {
    public static final long packedFirst = 0xFFFFF556L << 32 | 0 & 0xFFFFFFFFL;

    public static final long packedSecond = 0x00002000L << 32 | 0 & 0xFFFFFFFFL;

    public static final long packedThird = 0x00006AAAL << 32 | 0 & 0xFFFFFFFFL;

    /**
     * The low half is masked to 32 bits so it fills only the lower word.
     */
    public static final long packedFourth = 0xFFFFCAABL << 32 | 0xFFFF8800L & 0xFFFFFFFFL;
}
