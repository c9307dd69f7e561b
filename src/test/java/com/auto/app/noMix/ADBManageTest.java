package com.auto.app.noMix;

import static org.junit.jupiter.api.Assertions.*;

import com.neovisionaries.common.Device;

import java.nio.file.Files;
import java.util.HashSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ADBManageTest {
	static PhoneFixture f;
	static ADBManage adb;
	static String id;

	@BeforeAll
	static void start() throws Exception {
		f = new PhoneFixture(false);
		adb = f.adb;
		id = f.id;
	}

	@AfterAll
	static void stop() throws Exception {
		f.close();
	}

	@Test
	void link() throws Exception {
		Device d = f.device;
		assertEquals("720x1280", d.getScreen());
		assertEquals("StandIn", d.getType().trim());
		assertEquals("9", d.getVersion().trim());
		assertTrue(Files.isDirectory(f.file("/data/qilin")));
		assertTrue(adb.isExist(id));
		assertFalse(adb.isExist("nope"));
		assertFalse(adb.connectRemotePhone("127.0.0.1:" + PhoneFixture.freePort()));
		adb.finish();
		assertNull(adb.getDeviceList());
		assertNull(adb.reInit());
		assertTrue(adb.connectRemotePhone(f.serial));
		PhoneFixture.waitFor(() -> f.find(adb.getDeviceList()) != null, "list after reInit");
		assertTrue(adb.isExist(id));
	}
}
