// Stand-in for the push/geo SDK's disclosed user information (missing): the label/value rows the
// SDK's server holds for this device.
package jp.co.evvetro.ppsdk.core.user_information_disclosure.entity

data class UserInformationDisclosureEntity(val items: List<Pair<String, String>>) {
    fun text(): String = items.joinToString("\n") { "${it.first}: ${it.second}" }
}
