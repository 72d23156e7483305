package common

import java.math.BigDecimal
import java.math.RoundingMode

object SizeFormatter {
    /**
     * At most two decimals and no trailing zeros: 1.5 gives "1.5", 2.0 gives "2".
     */
    fun format(size: Double): String =
        BigDecimal(size).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
