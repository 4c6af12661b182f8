/*
 * Builds one message from a prefix, three values and a number, labelled channel, pkg id and caused
 * by, then always throws it together with the given cause.
 */
package unnamed;

public final class GeckoExceptionThrower {

    public static void throwWithDetails(String prefix, Object suffixOne, Object suffixTwo, long number, Object suffixThree, Throwable throwable) {
        String message = new StringBuilder(prefix)
                .append(suffixOne)
                .append(", channel:")
                .append(suffixTwo)
                .append(", pkg id:")
                .append(number)
                .append(", caused by:")
                .append(suffixThree)
                .toString();
        throw new com.bykv.vk.openvk.preload.geckox.b.a(message, throwable);
    }
}
