/*
 * Settings for periodic syncing: on/off, interval in minutes (120 by default), Wi-Fi-only and
 * charging conditions.
 */
package invalid.lena.rsend

data class Schedule(
    val enabled: Boolean = false,
    val intervalMinutes: Int = 120,
    val wifiOnly: Boolean = true,
    val requireCharging: Boolean = false
) {
    companion object {
        const val MIN_INTERVAL_MINUTES = 15
    }
}
