// Stand-in for the uni-app x runtime (served by no registry): the error thrown back to the JS side.
package io.dcloud.uts

open class UTSError(message: String) : Exception(message)
