/*
 * Exposes a shaft chain and a last-scan game time stored on a pulley block entity; callers reach
 * them by casting the block entity to this type.
 */
package velretix.imm_ptl.core.compat.create_integration;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/// The elevator shaft chain attached to a pulley block entity.
public interface IPElevatorPulley {
	
	/// The chain of shafts, first shaft first; empty when there is none.
	List<IPElevatorShaft> ip$chain();
	
	void ip$setChain(List<IPElevatorShaft> shafts);
	
	/// The first shaft of the chain, or null when the chain is empty.
	@Nullable
	default IPElevatorShaft ip$shaft() {
		var chain = ip$chain();
		return chain.isEmpty() ? null : chain.get(0);
	}

    long ip$lastScan();

    void ip$setLastScan(long gametime);
	
}
