// Each value packs two 32-bit ints: the high half and the low half.
public final class Clock {
    public static final long defaultVelocity = 0xFFFFF556L << 32 | 0 & 0xFFFFFFFFL;

    public static final long baseVelocity = 0x00002000L << 32 | 0 & 0xFFFFFFFFL;

    public static final long steerVelocity = 0x00006AAAL << 32 | 0 & 0xFFFFFFFFL;

    /**
     * The low half is masked to 32 bits so it fills only the lower word.
     */
    public static final long velocityBias = 0xFFFFCAABL << 32 | 0xFFFF8800L & 0xFFFFFFFFL;
}
