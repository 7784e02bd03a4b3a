package monitor.jep;

import org.lsmp.djep.groupJep.GroupJep;
import org.lsmp.djep.groupJep.groups.Integers;

/**
 * JEP over the integers: numbers are BigInteger, comparisons and logical
 * operators give Boolean.
 */
public class IntegerJEP extends GroupJep {

	public IntegerJEP(){
		super(new Integers());
	}
	
}
