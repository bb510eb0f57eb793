/*
 * Tabs of the main screen, each pairing a display label with an icon key.
 */
package ca.brinevan.staff

enum class MainTab(val text: String, val icon: String) {
    CHAT("Chats", "chat"),
    CLOCK("Clock", "clock"),
    SHIFTS("Schedule", "shifts"),
    TOOLS("Tools", "tools"),
}
