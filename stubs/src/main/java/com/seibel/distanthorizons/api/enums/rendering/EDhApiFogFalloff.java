// Stand-in for Distant Horizons' EDhApiFogFalloff.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiFogFalloff { LINEAR, EXPONENTIAL, EXPONENTIAL_SQUARED }
