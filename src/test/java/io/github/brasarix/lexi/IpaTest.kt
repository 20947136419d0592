/*
 * Feeds raw pronunciation strings to formatIpa: ASCII stress marks become IPA marks, full-width
 * slashes and stray spaces are normalized, comma-joined variants get a middle dot, and placeholder
 * values come out empty.
 */
package io.github.brasarix.lexi

import org.junit.Assert.assertEquals
import org.junit.Test

class IpaTest {
    @Test
    fun formatIpaNormalizesMarksBracketsAndVariants() {
        mapOf(
            "'ser.ən,dɪp.ə.ti" to "/ˈser.ən,dɪp.ə.ti/",
            ",ser ən'dɪp" to "/ˌser ənˈdɪp/",
            "／ˈ  ɡəʊ:／" to "/ˈɡəʊː/",
            "[ɡoʊ]" to "[ɡoʊ]",
            "/ɡəʊ/, [ɡoʊ]" to "/ɡəʊ/ · [ɡoʊ]",
            "/ɡəʊ/ or /ɡoʊ/" to "/ɡəʊ/ or /ɡoʊ/",
            "`N/A`" to "",
            "/null/" to "",
            "/—/ | /ɡoʊ/" to "/ɡoʊ/",
        ).forEach { (raw, formatted) -> assertEquals(raw, formatted, formatIpa(raw)) }
    }
}
