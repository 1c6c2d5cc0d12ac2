/* Stand-in for the softphone engine's native library (not the maker's code): every native method
 * of the app's classes is forwarded to one Java entry of the engine stand-in,
 * cz.dorvezo.libsoftphone.Native.call(String method, Object self, Object arg), where the logic
 * lives. The method name starts with the return type: V void, S String, Z boolean, I int, X Xml. */
#include <jni.h>

static jobject forward(JNIEnv *env, const char *method, jobject self, jobject arg)
{
    jclass bridge = (*env)->FindClass(env, "cz/dorvezo/libsoftphone/Native");
    jmethodID call = (*env)->GetStaticMethodID(env, bridge, "call",
            "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    return (*env)->CallStaticObjectMethod(env, bridge, call, (*env)->NewStringUTF(env, method), self, arg);
}

static jboolean to_boolean(JNIEnv *env, jobject value)
{
    if (value == NULL || (*env)->ExceptionCheck(env))
        return JNI_FALSE;
    jclass c = (*env)->GetObjectClass(env, value);
    return (*env)->CallBooleanMethod(env, value, (*env)->GetMethodID(env, c, "booleanValue", "()Z"));
}

static jint to_int(JNIEnv *env, jobject value)
{
    if (value == NULL || (*env)->ExceptionCheck(env))
        return 0;
    jclass c = (*env)->GetObjectClass(env, value);
    return (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, c, "intValue", "()I"));
}

#define SCREEN(name) Java_cz_dorvezo_softphone_provisioning_InitialScreen_##name
#define STRING_GETTER(name) JNIEXPORT jstring JNICALL SCREEN(name)(JNIEnv *env, jobject self) \
    { return (jstring) forward(env, "S:" #name, self, NULL); }
#define BOOLEAN_GETTER(name) JNIEXPORT jboolean JNICALL SCREEN(name)(JNIEnv *env, jobject self) \
    { return to_boolean(env, forward(env, "Z:" #name, self, NULL)); }
#define INT_GETTER(name) JNIEXPORT jint JNICALL SCREEN(name)(JNIEnv *env, jobject self) \
    { return to_int(env, forward(env, "I:" #name, self, NULL)); }

JNIEXPORT void JNICALL SCREEN(init)(JNIEnv *env, jobject self, jobject xml)
{
    forward(env, "V:init", self, xml);
}

STRING_GETTER(getEditTextFocusedColor)
STRING_GETTER(getEditTextNormalColor)
STRING_GETTER(getProgressViewTrackTint)
STRING_GETTER(getProgressViewProgressTint)
STRING_GETTER(getMainButtonTextColor)
STRING_GETTER(getBgColor)
BOOLEAN_GETTER(isStatusBarLightContent)
BOOLEAN_GETTER(isStatusBarHidden)
STRING_GETTER(getCloudButtonText)
INT_GETTER(getWebPortalType)
STRING_GETTER(getFirstScreenUrl)
STRING_GETTER(getCloudPortalAddresses)
BOOLEAN_GETTER(isConfirmPhoneNumberWebServiceValid)
STRING_GETTER(getQrButtonText)
STRING_GETTER(getQrButtonTextColor)
STRING_GETTER(getSupportedCountries)
STRING_GETTER(getPhoneNumebrLabel)
STRING_GETTER(getPasscodeLabel)
STRING_GETTER(getCountryLabel)
STRING_GETTER(getNextLabel)
STRING_GETTER(getVerifyLabel)
STRING_GETTER(getPasswordKeyboardType)
STRING_GETTER(getHardcodedCloudId)
STRING_GETTER(getUsernamePasswordTextColor)
STRING_GETTER(getUsernamePasswordHintColor)
STRING_GETTER(getNfcText)
STRING_GETTER(getPasswordText)
BOOLEAN_GETTER(isAllowEmptyProvisioning)
INT_GETTER(getSignInOption)
STRING_GETTER(getCloudIdKeyboardType)
STRING_GETTER(getCloudIdText)

JNIEXPORT jobject JNICALL SCREEN(getCloudLinksTree)(JNIEnv *env, jobject self)
{
    return forward(env, "X:getCloudLinksTree", self, NULL);
}

#define FORM(name) Java_cz_dorvezo_module_settings_account_ui_AccountFormActivity_##name

JNIEXPORT jboolean JNICALL FORM(needsExternalProvisioning)(JNIEnv *env, jobject self, jobject xml)
{
    return to_boolean(env, forward(env, "Z:needsExternalProvisioning", self, xml));
}

JNIEXPORT jboolean JNICALL FORM(extProvRequest)(JNIEnv *env, jobject self, jobject account)
{
    return to_boolean(env, forward(env, "Z:extProvRequest", self, account));
}

#define SOURCE(name) Java_cz_dorvezo_internal_AddressBook_00024Source_##name

JNIEXPORT void JNICALL Java_cz_dorvezo_internal_AddressBook_00024Observer_onChange(JNIEnv *env, jobject self)
{
    forward(env, "V:onChange", self, NULL);
}

JNIEXPORT void JNICALL SOURCE(collect)(JNIEnv *env, jobject self, jobject value)
{
    forward(env, "V:collect", self, value);
}

JNIEXPORT void JNICALL SOURCE(commit)(JNIEnv *env, jobject self)
{
    forward(env, "V:commit", self, NULL);
}

JNIEXPORT jstring JNICALL SOURCE(hash)(JNIEnv *env, jobject self, jbyteArray data)
{
    return (jstring) forward(env, "S:hash", self, data);
}
