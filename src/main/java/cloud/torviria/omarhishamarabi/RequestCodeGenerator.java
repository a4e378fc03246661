package cloud.torviria.omarhishamarabi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so that PendingIntents made
 * for different tracks do not replace one another.
 */
public final class RequestCodeGenerator {
	private static final AtomicInteger nextCode = new AtomicInteger(1);

	private RequestCodeGenerator() {
	}

	public static int next() {
		return nextCode.getAndIncrement();
	}
}
