/*
 * Stand-in for the ipa_rapier native library (the mod's own build of the Rapier physics library,
 * loaded in place of Sable's). It is not a physics engine: it implements the natives of
 * garleto.rapier.RapierExt by keeping the handles it gives out and the last values set through
 * them, per scene, and computes nothing. The build compiles it with gcc against the JDK's JNI
 * headers into natives/ipa_rapier/ of the mod's classes, where IPPhysicsBackend extracts it from.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

enum kind { SCENE, IMAGE, RIM, BODY_PAIR };

/* One kept object: a scene's own state, an image collider, a portal rim or a body pair. */
struct entry {
    jlong scene;
    int kind;
    jlong handle;
    int live;
    double values[12];
    double *regions;
    jsize region_count;
};

static struct entry *entries;
static size_t entry_count, entry_capacity;
static jlong next_handle = 1;

static struct entry *find(jlong scene, int kind, jlong handle, int create) {
    for (size_t i = 0; i < entry_count; i++) {
        struct entry *e = &entries[i];
        if (e->live && e->scene == scene && e->kind == kind && e->handle == handle) {
            return e;
        }
    }
    if (!create) {
        return NULL;
    }
    if (entry_count == entry_capacity) {
        entry_capacity = entry_capacity ? entry_capacity * 2 : 64;
        entries = realloc(entries, entry_capacity * sizeof(struct entry));
    }
    struct entry *e = &entries[entry_count++];
    memset(e, 0, sizeof(*e));
    e->scene = scene;
    e->kind = kind;
    e->handle = handle;
    e->live = 1;
    return e;
}

static void set_values(struct entry *e, int count, const double *values) {
    if (e != NULL) {
        memcpy(e->values, values, count * sizeof(double));
    }
}

static void set_regions(JNIEnv *env, struct entry *e, jdoubleArray data) {
    if (e == NULL) {
        return;
    }
    free(e->regions);
    e->regions = NULL;
    e->region_count = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (e->region_count > 0) {
        e->regions = malloc(e->region_count * sizeof(double));
        (*env)->GetDoubleArrayRegion(env, data, 0, e->region_count, e->regions);
    }
}

static void drop(struct entry *e) {
    if (e != NULL) {
        free(e->regions);
        e->regions = NULL;
        e->live = 0;
    }
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_stepChartOnly(JNIEnv *env, jclass c, jlong scene) {
    find(scene, SCENE, 0, 1)->values[0] += 1;
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setClipRegions(JNIEnv *env, jclass c, jlong scene, jint charts, jdoubleArray data) {
    struct entry *e = find(scene, SCENE, 0, 1);
    e->values[1] = charts;
    set_regions(env, e, data);
}

JNIEXPORT jlong JNICALL Java_garleto_rapier_RapierExt_createImageCollider(JNIEnv *env, jclass c, jlong scene, jint imaginary,
        jdouble tx, jdouble ty, jdouble tz, jdouble width, jdouble height, jdouble depth, jdouble sign) {
    double v[] = {imaginary, tx, ty, tz, width, height, depth, sign};
    set_values(find(scene, IMAGE, next_handle, 1), 8, v);
    return next_handle++;
}

JNIEXPORT jlong JNICALL Java_garleto_rapier_RapierExt_createScaledImageCollider(JNIEnv *env, jclass c, jlong scene, jint imaginary,
        jdouble tx, jdouble ty, jdouble tz, jdouble width, jdouble height, jdouble depth, jdouble scaleX, jdouble scaleZ) {
    double v[] = {imaginary, tx, ty, tz, width, height, depth, scaleX, scaleZ};
    set_values(find(scene, IMAGE, next_handle, 1), 9, v);
    return next_handle++;
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setImagePrefixScaled(JNIEnv *env, jclass c, jlong scene, jlong handle,
        jdouble width, jdouble height, jdouble depth, jdouble sign, jdouble scaleX, jdouble scaleZ, jdouble apex, jdouble floor) {
    double v[] = {width, height, depth, sign, scaleX, scaleZ, apex, floor};
    set_values(find(scene, IMAGE, handle, 0), 8, v);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setImagePrefix(JNIEnv *env, jclass c, jlong scene, jlong handle,
        jdouble width, jdouble height, jdouble depth, jdouble sign, jdouble apex, jdouble floor, jdouble ceiling) {
    double v[] = {width, height, depth, sign, apex, floor, ceiling};
    set_values(find(scene, IMAGE, handle, 0), 7, v);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_removeImageCollider(JNIEnv *env, jclass c, jlong scene, jint imaginary, jlong handle) {
    drop(find(scene, IMAGE, handle, 0));
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setImageClipRegions(JNIEnv *env, jclass c, jlong scene, jint imaginary, jlong handle, jdoubleArray regions) {
    set_regions(env, find(scene, IMAGE, handle, 0), regions);
}

static void anchor(jlong scene, jlong handle, jint inverse, jint body, double lx, double ly, double lz,
        double ax, double ay, double az, double a, double b) {
    double v[] = {inverse, body, lx, ly, lz, ax, ay, az, a, b};
    set_values(find(scene, IMAGE, handle, 0), 10, v);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setImageAnchor(JNIEnv *env, jclass c, jlong scene, jlong handle, jint inverse, jint body,
        jdouble lx, jdouble ly, jdouble lz, jdouble ax, jdouble ay, jdouble az, jdouble clip) {
    anchor(scene, handle, inverse, body, lx, ly, lz, ax, ay, az, clip, 0);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setImageAnchorBetween(JNIEnv *env, jclass c, jlong scene, jlong handle, jint inverse, jint body,
        jdouble lx, jdouble ly, jdouble lz, jdouble ax, jdouble ay, jdouble az, jdouble clip) {
    anchor(scene, handle, inverse, body, lx, ly, lz, ax, ay, az, clip, 0);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setImageAnchorScaled(JNIEnv *env, jclass c, jlong scene, jlong handle, jint inverse, jint body,
        jdouble lx, jdouble ly, jdouble lz, jdouble ax, jdouble ay, jdouble az, jdouble scaleX, jdouble scaleZ) {
    anchor(scene, handle, inverse, body, lx, ly, lz, ax, ay, az, scaleX, scaleZ);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setImageAnchorBetweenScaled(JNIEnv *env, jclass c, jlong scene, jlong handle, jint inverse, jint body,
        jdouble lx, jdouble ly, jdouble lz, jdouble ax, jdouble ay, jdouble az, jdouble scaleX, jdouble scaleZ) {
    anchor(scene, handle, inverse, body, lx, ly, lz, ax, ay, az, scaleX, scaleZ);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setAnchoredClipRegions(JNIEnv *env, jclass c, jlong scene, jint inverse, jlong handle,
        jint body, jdoubleArray regions) {
    /* A negative handle sets the regions of the anchor body itself. */
    set_regions(env, handle < 0 ? find(scene, SCENE, (jlong) body + 1, 1) : find(scene, IMAGE, handle, 0), regions);
}

JNIEXPORT jint JNICALL Java_garleto_rapier_RapierExt_createPortalRim(JNIEnv *env, jclass c, jlong scene,
        jdouble halfWidth, jdouble halfHeight, jdouble thickness, jdouble margin) {
    double v[] = {halfWidth, halfHeight, thickness, margin};
    set_values(find(scene, RIM, next_handle, 1), 4, v);
    return (jint) next_handle++;
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setPortalRimTransform(JNIEnv *env, jclass c, jlong scene, jint rim,
        jdouble x, jdouble y, jdouble z, jdouble qx, jdouble qy, jdouble qz, jdouble qw) {
    double v[] = {-1, x, y, z, qx, qy, qz, qw};
    set_values(find(scene, RIM, rim, 0), 8, v);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setPortalRimAnchor(JNIEnv *env, jclass c, jlong scene, jint rim, jint body,
        jdouble lx, jdouble ly, jdouble lz, jdouble qx, jdouble qy, jdouble qz, jdouble qw) {
    double v[] = {body, lx, ly, lz, qx, qy, qz, qw};
    set_values(find(scene, RIM, rim, 0), 8, v);
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_removePortalRim(JNIEnv *env, jclass c, jlong scene, jint rim) {
    drop(find(scene, RIM, rim, 0));
}

JNIEXPORT void JNICALL Java_garleto_rapier_RapierExt_setBodyPairExclusion(JNIEnv *env, jclass c, jlong scene, jint bodyA, jint bodyB, jboolean excluded) {
    jlong pair = ((jlong) bodyA << 32) | (jlong) (unsigned int) bodyB;
    if (excluded) {
        find(scene, BODY_PAIR, pair, 1);
    } else {
        drop(find(scene, BODY_PAIR, pair, 0));
    }
}
