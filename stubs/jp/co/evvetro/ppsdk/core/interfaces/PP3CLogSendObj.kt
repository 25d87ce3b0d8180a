// Stand-in for the push/geo SDK's log upload unit (missing); log upload is a plain stand-in.
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CLogSendObj
