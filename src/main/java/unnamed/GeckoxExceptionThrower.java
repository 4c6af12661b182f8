/*
 * Always throws the geckox b.b exception, passing cause as its cause, with a labelled message
 * built from message, pathObj, packageId and tagObj.
 */
package unnamed;

public final class GeckoxExceptionThrower {
    public static void throwGeckoxError(String message, Object pathObj, long packageId, Object tagObj, Throwable cause) {
        String fullMessage = new StringBuilder(message)
                .append(pathObj)
                .append(", pkg id:").append(packageId)
                .append(", caused by:").append(tagObj)
                .toString();
        throw new com.bykv.vk.openvk.preload.geckox.b.b(fullMessage, cause);
    }
}
