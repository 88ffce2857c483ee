/*
 * Generates JVM bytecode for an XPath cast. compileToItem compiles the operand and passes an empty
 * result through as null. Otherwise it keeps the atomic value in a local and gets a converter: the
 * one fixed at compile time, or one looked up at run time from the configuration's conversion
 * rules using the value's primitive type and the target type. It then runs the conversion and
 * leaves an AtomicValue on the stack. compileToPrimitive builds on compileToItem and then unwraps
 * that item into a Java string or primitive, using OnEmpty when the cast may yield nothing.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

public abstract class ConverterCompiler {
	public abstract void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException;
	/**
	 * The default throws CannotCompileException, so only subclasses that override this can compile
	 * a cast directly to a Java value.
	 */
	public void compileToPrimitive(CompilerService compiler, Expression exp, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
		throw new CannotCompileException();
	}
	
	public static class GenericConverterCompiler extends ConverterCompiler {
		public void compileToPrimitive(CompilerService compiler, 
				Expression exp, 
				Class requiredClass,
				OnEmpty onEmpty) throws CannotCompileException {
			CastExpression cast = (CastExpression)exp;
			Generator gen = compiler.getCurrentGenerator();
			GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
			ExpressionCompiler.visitAnnotation(compiler, "GenericConverterCompiler-Primitive");
			// The null check is emitted only when the cast's cardinality allows zero items;
			// otherwise the item from compileToItem is treated as non-null.
			boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());
			compileToItem(compiler, exp);
			if (allowsEmpty) {
				LabelInfo end = methodInfo.newLabel("endGenericConverter");
				LabelInfo notNull = methodInfo.newLabel("notNull");
				// The item is duplicated so that ifNonNull consumes the copy; on the null path the
				// remaining copy is popped before OnEmpty pushes its replacement, so both paths
				// leave exactly one value at the end label.
				gen.dup();
				gen.ifNonNull(notNull.label());
				gen.pop();
				onEmpty.generate(gen);
				gen.goTo(end);
				methodInfo.placeLabel(notNull);
				generateNonNullCode(requiredClass, gen);
				methodInfo.placeLabel(end);
			} else {
				generateNonNullCode(requiredClass, gen);
			}
		}

		/**
		 * Each branch checks the item against the expected Saxon value class and then calls the
		 * accessor for the Java type. An unsupported requiredClass fails here at compile time
		 * rather than in the generated code.
		 */
		public void generateNonNullCode(Class requiredClass, Generator gen) throws CannotCompileException {
			if (requiredClass == String.class || requiredClass == CharSequence.class) {
				gen.checkClass(StringValue.class);
				gen.invokeInstanceMethod(StringValue.class, "getStringValueCS");
				// getStringValueCS yields a CharSequence, so toString is added only when a String
				// is required.
				if (requiredClass == String.class) {
					gen.invokeInstanceMethod(CharSequence.class, "toString");
				}	
			} else if (requiredClass == Float.TYPE) {
				gen.checkClass(FloatValue.class);
				gen.invokeInstanceMethod(NumericValue.class, "getFloatValue");
			} else if (requiredClass == Double.TYPE) {
				gen.checkClass(DoubleValue.class);
				gen.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
			} else if (requiredClass == Integer.TYPE) {
				gen.checkClass(IntegerValue.class);
				gen.invokeInstanceMethod(NumericValue.class, "longValue");
			} else if (requiredClass == Long.TYPE) {
				gen.checkClass(Int64Value.class);
				gen.invokeInstanceMethod(NumericValue.class, "longValue");
			} else {
				throw new CannotCompileException();
			}			
		}
		
		public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
			CastExpression cast = (CastExpression)exp;
			Expression base = cast.getBaseExpression();
			AtomicType targetType = cast.getTargetType();
			Converter converter = cast.getConverter();
			Generator gen = compiler.getCurrentGenerator();
			GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
			ExpressionCompiler.visitAnnotation(compiler, "GenericConverterCompiler-Item");
			ExpressionCompiler.visitLineNumber(compiler, gen, exp);
			LabelInfo end = methodInfo.newLabel("endCast");
			LabelInfo notNull = methodInfo.newLabel("notNull");					
			// An empty operand leaves null on the stack and jumps straight to the end, skipping
			// the conversion entirely.
			compiler.compileToItem(base);
			gen.dup();
			gen.ifNonNull(notNull.label());
			gen.pop();
			gen.push((String)null);
			gen.goTo(end);
			methodInfo.placeLabel(notNull);
			gen.checkClass(AtomicValue.class);
			// The value goes into a local because it is read again later: for getPrimitiveType, as
			// the argument to convert, and in the error message.
			int valueVar = methodInfo.allocateLocal(AtomicValue.class);
			gen.storeLocal(valueVar);
			// With no converter known at compile time, the stack is built as conversion rules,
			// source primitive type, target type, so getConverter is called on the rules with the
			// two types as arguments.
			if (converter == null) {
				LabelInfo weHaveAConverter = methodInfo.newLabel("weHaveAConverter");
				ConversionRules conversionRules = compiler.getConfiguration().getConversionRules();
				ExpressionCompiler.allocateStatic(compiler, conversionRules);
				gen.loadLocal(valueVar);
				gen.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
				ExpressionCompiler.allocateStatic(compiler, targetType);
				gen.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
				gen.dup();
				gen.ifNonNull(weHaveAConverter.label());
				gen.pop();
				// A null converter means the cast is not allowed, so the generated code raises
				// XPTY0004 with the value inserted into the message.
				compiler.generateParameterizedDynamicError(new MessageTemplate(gen, "Casting {$1} to " + targetType + " is not permitted", valueVar), "XPTY0004", base.getLocation(), true);
				methodInfo.placeLabel(weHaveAConverter);	
				if (cast.getNamespaceResolver() != null) {
					// The converter is duplicated so that a copy stays on the stack as the
					// receiver of convert after setNamespaceResolver consumes the other.
					gen.dup();
					ExpressionCompiler.allocateStatic(compiler, cast.getNamespaceResolver());
					gen.invokeInstanceMethod(Converter.class, "setNamespaceResolver", NamespaceResolver.class);
				}				
			} else {
				// Converter is non-null.
				ExpressionCompiler.allocateStatic(compiler, converter);
			}
			gen.loadLocal(valueVar);
			gen.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
			// convert returns a ConversionResult; asAtomic is needed unless the static converter
			// reports that it always succeeds, in which case a class check on the result is
			// enough.
			if (converter == null || !converter.isAlwaysSuccessful()) {
				gen.invokeInstanceMethod(ConversionResult.class, "asAtomic");
			} else {
				gen.checkClass(AtomicValue.class);
			}
			// Both the null path and the converted path meet here, and the local is released only
			// after both.
			methodInfo.placeLabel(end);
			methodInfo.releaseLocal(valueVar);
		}
		
	}
}
