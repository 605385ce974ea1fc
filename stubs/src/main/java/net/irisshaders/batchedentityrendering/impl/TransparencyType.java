// Stand-in for Iris's TransparencyType.
package net.irisshaders.batchedentityrendering.impl;

public enum TransparencyType { OPAQUE, OPAQUE_DECAL, GENERAL_TRANSPARENT, WATER_MASK, LINES }
