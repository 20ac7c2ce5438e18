/*
 * Pairs a Protégé instance with a context map and renders itself by its simple class name, so a
 * subclass prints under its own name.
 */
package ru.galrenex.dro;

import edu.stanford.smi.protege.model.Instance;

import java.util.Map;

public class ProtegeInstance
{
	public Instance instance;
	public Map ctxmap;

	public Instance getInstance()
	{
		return instance;
	}

	public void setInstance(Instance instance)
	{
		this.instance = instance;
	}

	@Override
	public String toString()
	{
		// A name like a.b.Foo becomes Foo; a class in the default package has no dot and keeps its
		// full name.
		String classname = getClass().getName();
		int lio = classname.lastIndexOf('.');
		if (lio >= 0)
			classname = classname.substring(lio + 1);
		return classname;
	}

	public String toExtendedString()
	{
		String classname = getClass().getName();
		int lio = classname.lastIndexOf('.');
		if (lio >= 0)
			classname = classname.substring(lio + 1);
		return classname + '\n' + "    " + "instance " + instance + '\n'
				+ " ctxmap " + ctxmap + '\n';
	}

	public Map getCtxmap()
	{
		return ctxmap;
	}

	public void setCtxmap(Map ctxmap)
	{
		this.ctxmap = ctxmap;
	}

}
