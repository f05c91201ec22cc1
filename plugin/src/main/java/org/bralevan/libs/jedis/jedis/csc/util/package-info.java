/**
 * Tags the whole package with the Jedis Experimental annotation.
 */
@Experimental
package org.bralevan.libs.jedis.jedis.csc.util;

import redis.clients.jedis.annots.Experimental;
