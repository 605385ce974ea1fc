/*
 * Reflectively reads the matrixBuffer field of a Colorwheel draw manager and calls bind() on it.
 * The Field and Method found on the first lookup are cached in static fields and reused for every
 * later draw manager. Any throwable sets failed, which turns every later call into a no-op.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Binds the matrix buffer of a Colorwheel draw manager by reflection, so that Colorwheel's
 * bounding-sphere pass reads the matrices of the world being drawn.
 * <p>
 * After the first failure, binding is no longer attempted.
 */
public final class IPColorwheelMatrixBinding {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	private static Field matrixBufferField;
	private static Method bindMethod;
	private static boolean failed;
	private static boolean logged;
	
	private IPColorwheelMatrixBinding() {
	}
	
	public static void bindOwnMatrices(Object drawManager) {
		if (failed) {
			return;
		}
		
		try {
			if (matrixBufferField == null) {
				matrixBufferField = drawManager.getClass().getDeclaredField("matrixBuffer");
				matrixBufferField.setAccessible(true);
			}
			
			Object matrixBuffer = matrixBufferField.get(drawManager);
			// A null buffer just returns, without marking failure or logging, so a later call can
			// still bind.
			if (matrixBuffer == null) {
				return;
			}
			
			if (bindMethod == null) {
				bindMethod = matrixBuffer.getClass().getMethod("bind");
			}
			bindMethod.invoke(matrixBuffer);
			
			// Success is logged once per run.
			if (!logged) {
				logged = true;
				LOGGER.info("[IPColorwheel] binding each world's own matrix buffer for Colorwheel's bounding-sphere pass");
			}
		}
		catch (Throwable t) {
			// give up after the first failure
			failed = true;
			LOGGER.warn(
				"[IPColorwheel] cannot bind Colorwheel's matrix buffer for its bounding-sphere pass ({}): " +
					"contraptions may vanish in portal views with the indirect backend",
				t.toString()
			);
		}
	}
}
