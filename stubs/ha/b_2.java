// Stand-in for the options type of the ads SDK's event bridge (an obfuscated class that no served
// library provides). EventBridge.getSession only names the type; nothing reads it.
package ha;

public interface b_2 {
}
