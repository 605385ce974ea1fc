// Stand-in for Sable's PhysicsPipelineBody: something with a body in a physics pipeline (a ship).
package dev.ryanhcode.sable.api.physics;

public interface PhysicsPipelineBody {
}
