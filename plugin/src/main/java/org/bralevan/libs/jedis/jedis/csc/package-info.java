/**
 * Tags the whole package with the Jedis Experimental annotation.
 */
@Experimental
package org.bralevan.libs.jedis.jedis.csc;

import redis.clients.jedis.annots.Experimental;
