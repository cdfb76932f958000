// Stand-in for the uni-app x runtime (served by no registry): a page element and its native view.
package io.dcloud.uniappxv.runtime

import android.view.View

open class UniElement(val androidView: View?)
