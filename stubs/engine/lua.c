/*
 * Stand-in for the Lua VM library (liblua.so) that the game loads before its engine. The engine
 * stand-in (engine.c) runs no Lua, so this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}
