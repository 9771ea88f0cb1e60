// Stand-in for com.kcode.lib.utils.file.CustomFileObserver (kcode utility library). The app only
// declares a field of this type and never creates or calls one, so the stand-in has no members.
package com.kcode.lib.utils.file;

public class CustomFileObserver {
}
