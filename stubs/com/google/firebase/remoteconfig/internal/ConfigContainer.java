// Stand-in for Firebase Remote Config's internal ConfigContainer (no registry serves Firebase).
package com.google.firebase.remoteconfig.internal;

public class ConfigContainer {
}
