// Stand-in for OpusLib's playback listener under the obfuscated name the app uses (top.oply.opuslib.a):
// a() is called when playback of a file has ended.
package top.oply.opuslib;

public interface a {
    void a();
}
