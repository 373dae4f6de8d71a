// Stand-in for the SmartAlert library's dialog kinds (see SmartAlertDialog).
package com.panaustikx.smartalert

enum class SmartAlertType { Normal, Warning, Error, CustomImage }
